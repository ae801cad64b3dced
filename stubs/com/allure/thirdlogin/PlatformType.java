/*
 * Stand-in for com.allure.thirdlogin.PlatformType of the third-party sign-in/share library, which no
 * package registry reached here serves. Only the platform the app names.
 */
package com.allure.thirdlogin;

public enum PlatformType {
    WEIXIN
}
