package com.lorvivel.devicedata;

public class DefaultReporter implements Reporter {
}
