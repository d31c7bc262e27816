package com.renrivia.cheshangying.fragment;

import java.util.List;
import java.util.Map;

/**
 * 培训 · 产品知识.
 */
public class TrainFragment3 extends TrainFragment1 {

    @Override
    protected List<Map<String, Object>> createItems() {
        return items(3, "车型级别与配置", "汽车金融产品介绍", "保养与质保常识");
    }
}
