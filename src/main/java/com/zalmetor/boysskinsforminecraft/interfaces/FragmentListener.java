/*
 * Callback contract taking a screen name, a can-go-back flag, a title and info text.
 */
package com.zalmetor.boysskinsforminecraft.interfaces;

public interface FragmentListener {
    public void changeFragment(String name, boolean canBack, String title, String info);
}
