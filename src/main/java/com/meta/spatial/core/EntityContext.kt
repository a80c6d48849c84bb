package com.meta.spatial.core

import android.net.Uri

/** Entity ECS context used by the system. */
public object EntityContext {
  /**
   * Function to get the data model.
   *
   * @return The [DataModel].
   */
  public var getDataModel: () -> DataModel = { throw NotImplementedError() }

  /**
   * Function to get the system manager.
   *
   * @return The [SystemManager].
   */
  public var getSystemManager: () -> SystemManager = { throw NotImplementedError() }

  /**
   * Function to get the component manager.
   *
   * @return The [ComponentManager].
   */
  public var getComponentManager: () -> ComponentManager = { throw NotImplementedError() }

  /**
   * Function to get the base href.
   *
   * @return The base [Uri].
   */
  public var getBaseHref: () -> Uri = { throw NotImplementedError() }
}
