/*
 * Tests the list adapters without the server. GameFeatMultiLineListRowAdapter builds rows from
 * GameFeatMultiLineListRow data, and GameFeatErrorRowAdapter builds the no-connection row with
 * back and update buttons. The click listeners all record into one list, tagged with the row
 * position, so the tests can check which button fired and for which row.
 */
package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.view.list.adapter.GameFeatErrorRowAdapter;
import jp.basicinc.gamefeat.android.sdk.view.list.adapter.GameFeatMultiLineListRowAdapter;
import jp.basicinc.gamefeat.android.sdk.view.list.row.GameFeatMultiLineListRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListRowsTest extends GFTestBase {
	private final List<Object> clicked = new ArrayList<Object>();
	/**
	 * The button's tag is the row position, so a download click on row 1 records dl1.
	 */
	private final View.OnClickListener dl = v -> clicked.add("dl" + v.getTag());
	private final View.OnClickListener review = v -> clicked.add("review" + v.getTag());

	@Test
	public void multiLineRowsShowIconTextsAndTaggedButtons() {
		GameFeatMultiLineListRow plain = new GameFeatMultiLineListRow();
		plain.addText("Plain");
		GameFeatMultiLineListRow rich = new GameFeatMultiLineListRow();
		rich.setPrefixImage(new ColorDrawable(Color.BLUE));
		rich.addText("Title", 18f, Color.RED);
		rich.addText("Sub", 12f);
		rich.setShowReviewButton(true);
		rich.setBackgroundColor(Color.YELLOW);
		GameFeatMultiLineListRowAdapter adapter = new GameFeatMultiLineListRowAdapter(app, List.of(plain, rich), dl, review);
		LinearLayout parent = new LinearLayout(app);

		// A row with an image has two children: the icon first, then a column with the texts and,
		// last, the button bar.
		LinearLayout row = (LinearLayout) adapter.getView(1, null, parent);
		assertEquals(2, row.getChildCount());
		assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
		LinearLayout texts = (LinearLayout) row.getChildAt(1);
		TextView title = (TextView) texts.getChildAt(0);
		assertEquals("Title", title.getText().toString());
		assertEquals(18f, title.getTextSize(), 0.01);
		assertEquals(Color.RED, title.getCurrentTextColor());
		// A text added without a color comes out black.
		assertEquals(Color.BLACK, ((TextView) texts.getChildAt(1)).getCurrentTextColor());
		LinearLayout buttons = (LinearLayout) texts.getChildAt(2);
		((Button) buttons.getChildAt(0)).performClick();
		((Button) buttons.getChildAt(2)).performClick();
		// Button 0 is review and button 2 is download; child 1 is the spacer between them.
		assertEquals(List.of("review1", "dl1"), clicked);
		assertEquals(Color.YELLOW, ((ColorDrawable) row.getBackground()).getColor());

		// Passing the rich row back as the recycled view for the plain row must rebuild it: with
		// no image there is one child, and with no review button only the spacer and download
		// remain.
		row = (LinearLayout) adapter.getView(0, row, parent);
		assertEquals(1, row.getChildCount());
		buttons = (LinearLayout) ((LinearLayout) row.getChildAt(0)).getChildAt(1);
		assertEquals(2, buttons.getChildCount());  // spacer and download only
	}

	@Test
	public void errorRowShowsTheMessageAndCallsBackAndUpdate() {
		GameFeatErrorRowAdapter adapter = new GameFeatErrorRowAdapter(app, v -> clicked.add("update"), v -> clicked.add("back"));
		LinearLayout row = (LinearLayout) adapter.getView(0, null, new LinearLayout(app));
		LinearLayout body = (LinearLayout) row.getChildAt(0);
		assertNotNull(((ImageView) body.getChildAt(0)).getDrawable());
		// The message starts with the Japanese text saying the device cannot connect to the
		// internet.
		assertTrue(((TextView) body.getChildAt(1)).getText().toString().startsWith("インターネットに接続できません。"));
		LinearLayout buttons = (LinearLayout) body.getChildAt(2);
		for (int i = 0; i < 2; i++) {
			ImageButton b = (ImageButton) buttons.getChildAt(i);
			assertNotNull(b.getDrawable());
			b.performClick();
		}
		// Button 0 is back and button 1 is update, as the click order shows.
		assertEquals(List.of("back", "update"), clicked);
	}
}
