package com.AllaVex;

/**
 * Only the type of a field the screens set to null; it has no members.
 */
public class CacheLoader
{
}
