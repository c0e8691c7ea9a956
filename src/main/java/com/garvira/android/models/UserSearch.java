/*
 * Holds the list of users a user search returns under hits.
 */
package com.garvira.android.models;

import java.util.ArrayList;

public class UserSearch extends BaseModel {
    public ArrayList<User> hits;
}
