package com.mellevia.yaodian.yuanzhilindayaofang.bean;

/**
 * 添加 用户 搜索结果 bean
 */
public class SearchBean {

    /**
     * Public fields with no checks, so any of them may be null when read.
     */
    public String id;
    public String name;
    public String login_name;
    public String member_id;

}
