package com.elravo.gobandroid.billing;

public final class R {
    private R(){}
}
