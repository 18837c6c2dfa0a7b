package com.AllaVex;

/**
 * A cache loader with no members.
 */
public class CacheLoader
{
}
