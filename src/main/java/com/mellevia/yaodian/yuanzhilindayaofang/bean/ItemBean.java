/*
 * Plain public-field holder for an item: its name and unit, plus int type and icon values.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.bean;

public class ItemBean {
    public String itemName;
    public String unit;
    public int type;
    public int icon;

}
