/*
 * Defers a poster step on SeriesPosterAdapter with two strings. Selector 0 applies the poster, and
 * any other value caches it.
 */
package com.vellenix.tv;

public final class SeriesPosterRunnable
  implements Runnable
{
  public final int selector;
  public final SeriesPosterAdapter adapter;
  /**
   * Both strings go to the target in constructor order. This class never reads or checks them.
   */
  public final String firstValue;
  public final String secondValue;
  
  public SeriesPosterRunnable(SeriesPosterAdapter seriesPosterAdapter, String firstValue, String secondValue, int selector)
  {
    this.selector = selector;
    this.adapter = seriesPosterAdapter;
    this.firstValue = firstValue;
    this.secondValue = secondValue;
  }
  
  public final void run()
  {
    switch (this.selector) {
    case 0: 
      SeriesPosterAdapter.applyPoster(this.adapter, this.firstValue, this.secondValue);
      break;
    default: 
      SeriesPosterAdapter.cachePoster(this.adapter, this.firstValue, this.secondValue);
    }
  }
}
