// Stand-in for the Naver login SDK's profile answer (not served).
package com.navercorp.nid.profile.data

class NidProfileMap(val profile: Map<String, Any?>?)
