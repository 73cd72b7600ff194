package com.torsato.bean;

/**
 * 实名结果.
 */
public class IdentifyResult {
}
