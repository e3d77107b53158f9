package com.galbetro.totalcontrol.listeners;

/**
 * 列表条目点击回调，data为条目绑定的tag
 */
public interface ItemClickListener {

    void onItemClick(Object data);
}
