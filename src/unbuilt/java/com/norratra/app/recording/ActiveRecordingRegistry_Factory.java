/*
 * Supplies ActiveRecordingRegistry objects to Dagger. One shared factory object is reached through
 * create(), and each get() call builds a fresh registry, because the constructor takes no
 * dependencies.
 */
package com.norratra.app.recording;

import dagger.internal.Factory;

public final class ActiveRecordingRegistry_Factory implements Factory<ActiveRecordingRegistry> {
  @Override
  public ActiveRecordingRegistry get() {
    return newInstance();
  }

  public static ActiveRecordingRegistry_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ActiveRecordingRegistry newInstance() {
    return new ActiveRecordingRegistry();
  }

  /**
   * The JVM runs this class's initializer only on the first create() call, so INSTANCE is built
   * once, lazily.
   */
  private static final class InstanceHolder {
    private static final ActiveRecordingRegistry_Factory INSTANCE = new ActiveRecordingRegistry_Factory();
  }
}
