/*
 * Value holder that plugs into the index-bar library's BaseIndexPinyinBean. getTarget hands the
 * library the brand name as the text to convert, and isNeedToPinyin returns true to ask for that
 * conversion.
 */
package com.renrivia.cheshangying.bean;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

/**
 * A brand in the index-bar brand list, indexed by the pinyin of its name.
 */
public class BrandItem extends BaseIndexPinyinBean {

    private String name;
    private String id;

    public BrandItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getTarget() {
        return name;
    }

    @Override
    public boolean isNeedToPinyin() {
        return true;
    }
}
