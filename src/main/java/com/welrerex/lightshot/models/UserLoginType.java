/*
 * Defines a fixed set of four login type constants in declared order.
 */
package com.welrerex.lightshot.models;

public enum UserLoginType {
    fb,tw,gg, gg2;
}
