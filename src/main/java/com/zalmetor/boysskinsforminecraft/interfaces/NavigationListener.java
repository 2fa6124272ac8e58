/*
 * Callback contract to open a screen by name, optionally adding it to the back stack.
 */
package com.zalmetor.boysskinsforminecraft.interfaces;

public interface NavigationListener {
    public void openScreen(String screen, boolean addToBackStack);
}
