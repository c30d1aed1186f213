package com.google.android.gms.tasks;

/** Stand-in for Play services' Task: a task completed with its result, handed to each listener. */
public class Task<T> {
  private final T result;

  public Task(T result) {
    this.result = result;
  }

  public boolean isSuccessful() {
    return true;
  }

  public T getResult() {
    return result;
  }

  public Exception getException() {
    return null;
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    listener.onSuccess(result);
    return this;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }
}
