package com.velvivia.googleIAP;

/**
 * The result type that Interface's inventory hooks take.
 */
public class IabResult
{
}
