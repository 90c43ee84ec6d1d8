package jp.basicinc.gamefeat.android.sdk.controller;

/**
 * アイコン広告を表示するView
 */
public interface GameFeatIconAdHandler {
}
