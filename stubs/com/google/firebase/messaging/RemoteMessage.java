package com.google.firebase.messaging;

import android.os.Bundle;

/** Stand-in for Firebase Cloud Messaging's message: the extras of the push intent. */
public class RemoteMessage {
  private final Bundle data;

  public RemoteMessage(Bundle data) {
    this.data = data;
  }
}
