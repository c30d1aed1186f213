package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Stand-in for Firebase Instance ID: one token, made once per process. */
public class FirebaseInstanceId {
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
  private final String token = UUID.randomUUID().toString();

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  public Task<InstanceIdResult> getInstanceId() {
    return new Task<>(new InstanceIdResult(token));
  }
}
