// Stand-in for indexlib's IndexBarDataHelper: fills pinyin/index tags (via pinyin4j) and sorts.
package com.mcxtzhang.indexlib.IndexBar.helper;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IndexBarDataHelperImpl {

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public IndexBarDataHelperImpl() {
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * For each entry that needs pinyin: its pinyin (upper case, no tones; other characters kept
     * upper-cased) and its tag, the first letter A-Z or "#".
     */
    public void convert(List<? extends BaseIndexPinyinBean> datas) {
        for (BaseIndexPinyinBean bean : datas) {
            if (!bean.isNeedToPinyin()) {
                continue;
            }
            String pinyin = toPinyin(bean.getTarget());
            bean.setBaseIndexPinyin(pinyin);
            char first = pinyin.isEmpty() ? '#' : pinyin.charAt(0);
            bean.setBaseIndexTag(first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#");
        }
    }

    /**
     * Fills the tags, then sorts: entries that need no pinyin stay first in their order, the rest
     * go by tag ("#" last), then by pinyin.
     */
    public <T extends BaseIndexPinyinBean> void sortSourceDatas(List<T> datas) {
        convert(datas);
        Collections.sort(datas, new Comparator<T>() {
            @Override
            public int compare(T x, T y) {
                if (!x.isNeedToPinyin() || !y.isNeedToPinyin()) {
                    return (x.isNeedToPinyin() ? 1 : 0) - (y.isNeedToPinyin() ? 1 : 0);
                }
                boolean xHash = "#".equals(x.getBaseIndexTag());
                boolean yHash = "#".equals(y.getBaseIndexTag());
                if (xHash != yHash) {
                    return xHash ? 1 : -1;
                }
                int byTag = x.getBaseIndexTag().compareTo(y.getBaseIndexTag());
                return byTag != 0 ? byTag : x.getBaseIndexPinyin().compareTo(y.getBaseIndexPinyin());
            }
        });
    }

    private String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : text.trim().toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // keep the character itself
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(Character.toUpperCase(ch));
            }
        }
        return sb.toString();
    }
}
