interface IndexListener {
  /**
   * Receives the id a DelayedTask was scheduled with; no range is enforced here.
   */
  void onTimer(int id);
}
