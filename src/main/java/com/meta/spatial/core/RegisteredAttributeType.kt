package com.meta.spatial.core

/**
 * Data storage types.
 */
enum class RegisteredAttributeType {

  /** 32-bit integer. */
  INT,
  /** Boolean. */
  BOOLEAN,
  /** Enum value. */
  ENUM,
  /** Long integer. */
  LONG,
  /** 32-bit float. */
  FLOAT,
  /** String. */
  STRING,
  /** Unique identifier. */
  UUID,
  /** 2-coordinate vector. */
  VECTOR2,
  /** 3-coordinate vector. */
  VECTOR3,
  /** 4-coordinate vector. */
  VECTOR4,
  /** Translation and rotation. */
  POSE,
  /** Tuple of values. */
  TUPLE,
  /** A map of key-value pairs. */
  MAP,
  /** Reference to another entity. */
  ENTITY,
  /** A point in time. */
  TIME,
  /** RGBA color. */
  COLOR4,
  /** A uniform resource identifier. */
  URI,
}
