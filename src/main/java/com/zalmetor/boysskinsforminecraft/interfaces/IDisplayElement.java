/*
 * Single-method contract for an object that can be told to display itself.
 */
package com.zalmetor.boysskinsforminecraft.interfaces;

public interface IDisplayElement {
    void displayElement();
}
