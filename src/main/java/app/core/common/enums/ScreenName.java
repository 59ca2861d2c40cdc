/*
 * Names the screens a screen-view report can carry.
 */
package app.core.common.enums;

/**
 * Screens reported to analytics.
 */
public enum ScreenName {
    FeedArticleView
}
