/*
 * Fixed array of three domain names, each starting with a dot.
 */
package com.norlemex.android.config;

/**
 * 域名常量
 * 
 */
public class DomainConstants {
    public static final String[] cookieDomains = {
            ".vcpos.cn",
            ".norlemex.com",
            ".norlemex.cc"
    };
}
