package com.garvovel.hub.model;

import java.io.Serializable;

/**
 * Body of POST admin/users. No caller builds one yet, so it declares no fields.
 */
public class StoreUserRequest implements Serializable {
}
