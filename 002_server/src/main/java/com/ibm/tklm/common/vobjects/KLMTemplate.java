package com.ibm.tklm.common.vobjects;

public class KLMTemplate {
}
