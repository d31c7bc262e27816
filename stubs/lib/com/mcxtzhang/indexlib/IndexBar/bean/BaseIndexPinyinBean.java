// Stand-in for indexlib's BaseIndexPinyinBean: an entry of the letter-indexed list.
package com.mcxtzhang.indexlib.IndexBar.bean;

/**
 * The data helper fills the pinyin of getTarget() and the index tag (its upper-case first letter,
 * or "#") for every entry that needs pinyin; the others keep the tag they set themselves.
 */
public abstract class BaseIndexPinyinBean {

    private String baseIndexTag;
    private String baseIndexPinyin;

    /**
     * The text the entry is sorted and indexed by.
     */
    public abstract String getTarget();

    public boolean isNeedToPinyin() {
        return true;
    }

    public String getBaseIndexTag() {
        return baseIndexTag;
    }

    public void setBaseIndexTag(String baseIndexTag) {
        this.baseIndexTag = baseIndexTag;
    }

    public String getBaseIndexPinyin() {
        return baseIndexPinyin;
    }

    public void setBaseIndexPinyin(String baseIndexPinyin) {
        this.baseIndexPinyin = baseIndexPinyin;
    }

    /**
     * The text of the sticky section header this entry belongs to.
     */
    public String getSuspensionTag() {
        return baseIndexTag;
    }

    public boolean isShowSuspension() {
        return true;
    }
}
