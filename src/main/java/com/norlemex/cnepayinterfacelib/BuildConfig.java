package com.norlemex.cnepayinterfacelib;

public final class BuildConfig { }
