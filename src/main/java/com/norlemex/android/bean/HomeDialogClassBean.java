/*
 * Wraps a home page popup or notice item with a name, a sort position and an arbitrary payload,
 * and orders such wrappers by position.
 */
package com.norlemex.android.bean;

import android.support.annotation.NonNull;

/**
 * 首页弹窗或公告的模型类，按index排序
 */
public class HomeDialogClassBean implements Comparable<HomeDialogClassBean>{
    public String name;   // 类的名字，可以用于类标识
    public int index;
    public Object object;  // 类的具体内容项

    public HomeDialogClassBean(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public HomeDialogClassBean(String name, int index, Object object) {
        this.name = name;
        this.index = index;
        this.object = object;
    }

    @Override
    public String toString() {
        return "HomeDialogClassBean{" +
                "name='" + name + '\'' +
                ", index=" + index +
                ", object=" + object +
                '}';
    }

    @Override
    public int compareTo(@NonNull HomeDialogClassBean o) {
        // Sorts ascending by index: index 1 against 3 gives -2, so 1 comes first; the subtraction
        // assumes the two indices are close enough that their difference fits in an int.
        return this.index - o.index;
    }
}
