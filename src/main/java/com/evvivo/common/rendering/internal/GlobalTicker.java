package com.evvivo.common.rendering.internal;

/**
 * A steady clock ticking 60 times a second, shared by the threads that work once per frame.
 */
public enum GlobalTicker {
  INSTANCE;

  /**
   * 16,666,666 ns; the division drops two thirds of a nanosecond.
   */
  private static final long TICK_NANOS = 1_000_000_000L / 60;

  /**
   * Ticks are counted from this instant, so waiting does not make the clock drift.
   */
  private final long origin = System.nanoTime();

  /**
   * Blocks until the next tick.
   *
   * @return true at the tick, false when the waiting thread is interrupted
   */
  public boolean awaitNextTick() {
    // Time to the next multiple of TICK_NANOS since origin: 40 ms in, the wait is 16,666,666 -
    // 6,666,668 = 9,999,998 ns.
    long wait = TICK_NANOS - (System.nanoTime() - origin) % TICK_NANOS;
    try {
      // sleep takes milliseconds and a nanosecond remainder below 1,000,000.
      Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
