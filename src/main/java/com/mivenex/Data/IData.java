package com.mivenex.Data;

/** A data module an app may register (AppApplication.initData). */
public interface IData {
}
