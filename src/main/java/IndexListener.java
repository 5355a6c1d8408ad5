interface IndexListener {
  /**
   * Receives the chosen entry's index; no range is enforced here.
   */
  void onChoice(int index);
}
