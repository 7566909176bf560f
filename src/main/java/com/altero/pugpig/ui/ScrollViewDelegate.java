/*
 * Lists the callbacks ScrollView sends: every offset change, the start and end of a drag, and the
 * start and end of the animation a release begins.
 */
package com.altero.pugpig.ui;

public interface ScrollViewDelegate {

    void scrollViewDidScroll(ScrollView scrollView);

    void scrollViewWillBeginDragging(ScrollView scrollView);

    void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate);

    void scrollViewWillBeginDecelerating(ScrollView scrollView);

    void scrollViewDidEndDecelerating(ScrollView scrollView);
}
