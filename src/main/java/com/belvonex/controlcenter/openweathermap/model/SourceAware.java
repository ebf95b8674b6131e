/*
 * Lets a parsed weather model be told where its data came from, since that source is kept out of
 * the JSON.
 */
package com.belvonex.controlcenter.openweathermap.model;

//知道数据来源的模型
public interface SourceAware {
    void setSource(String source);
}
