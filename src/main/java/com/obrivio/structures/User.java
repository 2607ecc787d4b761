/*
 * Holds one user's identifiers, parent type and names read from a JSON object, and prints them in
 * bracketed form.
 */
package com.obrivio.structures;

import com.obrivio.utilities.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public String parentId;
    public String userId;
    public String longId;
    public String firstName;
    public String lastName;
    public int parentType;

    /**
     * Fields are read in order, and a missing key stops the reading, so fields before it stay set
     * while later ones keep null or 0.
     */
    public User(JSONObject userData) {
        try {
			parentId = userData.getString("parent_id");
			userId = userData.getString("user_id");
			longId = userData.getString("long_id");
			firstName = userData.getString("first_name");
			lastName = userData.getString("last_name");
			parentType = userData.getInt("parent_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	@Override
    public String toString(){
    	return Utils.formatString("Parent ID: [%s], Parent Type: [%d],User Id [%s], Long Id [%s], First Name: [%s],Last Name: [%s]", parentId, parentType, userId, longId,firstName,lastName);
    }
}
