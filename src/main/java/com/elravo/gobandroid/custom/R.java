package com.elravo.gobandroid.custom;

//just stub
public final class R
{
	private R() { }
}
