package com.mivenex.Formatter;

/** A value formatter an app may register (AppApplication.initFormatter). */
public interface IFormatter {
}
