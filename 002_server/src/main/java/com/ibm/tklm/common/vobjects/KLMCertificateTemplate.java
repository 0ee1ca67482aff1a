package com.ibm.tklm.common.vobjects;

import java.util.Collection;

public class KLMCertificateTemplate extends KLMTemplate {
	public KLMCertificateTemplate(int p0, int p1, int p2, int p3, Collection<String> p4, String p5) {
	}
	public int getRetirementDays() {
		return 0;
	}
}
