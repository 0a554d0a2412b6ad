package com.velvivia.googleIAP;

/**
 * The inventory type that Interface's inventory hooks take.
 */
public class Inventory
{
}
