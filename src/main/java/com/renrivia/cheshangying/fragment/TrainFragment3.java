/*
 * Reuses all of TrainFragment1 and changes only the tab number posted to the server, to 3.
 */
package com.renrivia.cheshangying.fragment;

/**
 * 培训 · 产品知识.
 */
public class TrainFragment3 extends TrainFragment1 {

    @Override
    protected int getTab() {
        return 3;
    }
}
