/*
 * Mutable carrier filled through setters. params is stored as the same map object that was passed
 * in, so later changes to that map show through getParams. No field has a default, so the getters
 * return null until the matching setter runs.
 */
package com.renrivia.cheshangying.bean;

import java.util.Map;

/**
 * The bus event a picker screen posts back: callfrom names the screen the result is for, params
 * holds the picked values.
 */
public class IntentAction {

    private String callfrom;
    private Map<String, Object> params;
    private String callParameter;

    public String getCallfrom() {
        return callfrom;
    }

    public void setCallfrom(String callfrom) {
        this.callfrom = callfrom;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setCallParameter(String callParameter) {
        this.callParameter = callParameter;
    }
}
