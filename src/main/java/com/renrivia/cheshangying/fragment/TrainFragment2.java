package com.renrivia.cheshangying.fragment;

import java.util.List;
import java.util.Map;

/**
 * 培训 · 销售培训.
 */
public class TrainFragment2 extends TrainFragment1 {

    @Override
    protected List<Map<String, Object>> createItems() {
        return items(2, "客户接待流程", "试驾邀约技巧", "成交谈判要点");
    }
}
