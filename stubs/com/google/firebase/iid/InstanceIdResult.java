package com.google.firebase.iid;

/** Stand-in for Firebase Instance ID's result: holds the token. */
public class InstanceIdResult {
  private final String token;

  InstanceIdResult(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
