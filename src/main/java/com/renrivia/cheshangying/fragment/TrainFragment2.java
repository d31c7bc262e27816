/*
 * Reuses all of TrainFragment1 and changes only the tab number posted to the server, to 2.
 */
package com.renrivia.cheshangying.fragment;

/**
 * 培训 · 销售培训.
 */
public class TrainFragment2 extends TrainFragment1 {

    @Override
    protected int getTab() {
        return 2;
    }
}
