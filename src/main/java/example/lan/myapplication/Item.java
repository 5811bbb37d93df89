/*
 * Row data for the checkable list: a display name and a checked flag.
 */
package example.lan.myapplication;

//用于显示的数据格式
class Item {
    public String name;
    public Boolean checked;
}
