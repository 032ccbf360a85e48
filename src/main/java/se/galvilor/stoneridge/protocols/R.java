package se.galvilor.stoneridge.protocols;

public final class R {
}
