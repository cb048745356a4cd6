/*
 * Endpoint names for the Facebook plugin. Four name calls into the plugin; accesstokenchanged
 * names the one the plugin sends outward.
 */
package com.elravo.gobandroid.plugins.facebook;

class Endpoints {
    static final String LogIn = "facebook/loginwithpermissions";
    static final String LogOut = "facebook/logout";
    static final String GetFriends = "facebook/getfriends";
    static final String GetAccessToken = "facebook/getaccesstoken";
    static final String AccessTokenChanged = "facebook/accesstokenchanged";
}
