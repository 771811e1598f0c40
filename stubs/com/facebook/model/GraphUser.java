// Stand-in for the Facebook SDK 3 GraphUser: a Facebook user's profile fields.
package com.facebook.model;

public interface GraphUser {

    /** A field by its Graph API name, e.g. "email"; null when the user has none. */
    Object getProperty(String name);

    String getFirstName();

    String getMiddleName();

    String getLastName();

    /** MM/DD/YYYY */
    String getBirthday();
}
