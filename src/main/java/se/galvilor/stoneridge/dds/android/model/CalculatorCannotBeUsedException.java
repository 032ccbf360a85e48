package se.galvilor.stoneridge.dds.android.model;

/**
 * This should be thrown when someone tries to use a {@link DDSCalculator} which cannot be used.
 */
public class CalculatorCannotBeUsedException extends IllegalArgumentException
{
}
