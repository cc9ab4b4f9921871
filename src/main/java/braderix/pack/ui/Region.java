/*
 * Keeps one shared table that maps integer region ids to display names, and hands out single names
 * or whole lists of names. The private constructor fills a SparseArray once. The eager static
 * instance returned by getInstance is the only object built, so every caller reads the same
 * entries. getRegion(int) resolves one id. getRegionNamesList and getRegionNamesArray walk the
 * array by index, which gives names in ascending key order rather than in the order they were put.
 * getRegion() hands out the backing array itself, so changes made through it reach every other
 * caller.
 */
package braderix.pack.ui;

import android.util.SparseArray;

import java.util.ArrayList;

public class Region {
	/**
	 * Backing map from region id to display name. SparseArray keeps its keys sorted ascending and
	 * finds them by binary search, so valueAt(i) returns the name for the i-th smallest key, not
	 * the i-th put call.
	 */
	private SparseArray<String> _region = new SparseArray<String>();
	
	/**
	 * Built when the class is initialized, which runs the private constructor once; getInstance
	 * only returns this reference.
	 */
	static Region s_region = new Region();

	/**
	 * Returns the live backing array, not a copy, so a put or remove by the caller changes what
	 * getRegion(int) and both name lists return afterward.
	 */
	public SparseArray<String> getRegion() {
		return _region;
	}

	/**
	 * Private, so s_region is the only instance; the table is filled here, on first construction.
	 */
	private Region() {

		// Creates an array only when the field is null and leaves an existing one in place.
		if (null == _region){
			_region = new SparseArray<String>();
		}
		// The table is filled only while the array is empty, so entries already present are never
		// reloaded or doubled.
		if (_region.size() <= 0) {
			// Key 0 is the smallest id, so Unknown sits at index 0 of both name lists.
			// getRegion(0) returns it, but an id with no entry, such as 1, gets null from
			// SparseArray.get instead.
			_region.put(0, "Unknown");
			// Java turns each Unicode escape into one character at compile time, so names like
			// this one carry non-ASCII text in parentheses after the English name while the source
			// itself stays ASCII.
			_region.put(4, "Afghanistan(\u202b\u0627\u0641\u063a\u0627\u0646\u0633\u062a\u0627\u0646\u202c\u200e)");
			// Puts need not come in key order. Here 248 arrives before 8, and SparseArray
			// binary-searches for each key and shifts later entries so the keys stay sorted. A put
			// on a key that already exists replaces its name instead of adding an entry.
			_region.put(248, "\u00c5land Islands");
			_region.put(8, "Albania(Shqip\u00ebria)");
			_region.put(12, "Algeria(\u202b\u0627\u0644\u062c\u0632\u0627\u0626\u0631\u202c\u200e)");
			_region.put(16, "American Samoa");
			_region.put(20, "Andorra");
			_region.put(24, "Angola");
			_region.put(660, "Anguilla");
			_region.put(10, "Antarctica");
			_region.put(28, "Antigua and Barbuda");
			_region.put(32, "Argentina");
			_region.put(51, "Armenia (\u0540\u0561\u0575\u0561\u057d\u057f\u0561\u0576)");
			_region.put(533, "Aruba");
			_region.put(36, "Australia");
			_region.put(40, "Austria(\u00d6sterreich)");
			_region.put(31, "Azerbaijan(Az\u0259rbaycan)");
			_region.put(44, "Bahamas");
			_region.put(48, "Bahrain (\u202b\u0627\u0644\u0628\u062d\u0631\u064a\u0646\u202c\u200e)");
			_region.put(50, "Bangladesh (\u09ac\u09be\u0982\u09b2\u09be\u09a6\u09c7\u09b6)");
			_region.put(52, "Barbados");
			_region.put(112, "Belarus (\u0411\u0435\u043b\u0430\u0440\u0443\u0301\u0441\u044c)");
			_region.put(56, "Belgium (Belgi\u00eb)");
			_region.put(84, "Belize");
			_region.put(204, "Benin (B\u00e9nin)");
			_region.put(60, "Bermuda");
			_region.put(64, "Bhutan (\u0f60\u0f56\u0fb2\u0f74\u0f42\u0f0b\u0f61\u0f74\u0f63)");
			_region.put(68, "Bolivia");
			_region.put(70, "Bosnia and Herzegovina (Bosna i Hercegovina)");
			_region.put(72, "Botswana");
			_region.put(855, "Bouvet Island");
			_region.put(76, "Brazil (Brasil)");
			_region.put(86, "British Indian Ocean Territory");
			_region.put(96, "Brunei (Brunei Darussalam)");
			_region.put(856, "British Virgin Islands");
			_region.put(100, "Bulgaria (\u0411\u044a\u043b\u0433\u0430\u0440\u0438\u044f)");
			_region.put(854, "Burkina Faso");
			_region.put(108, "Burundi (Uburundi)");
			_region.put(116, "Cambodia (Kampuchea)");
			_region.put(120, "Cameroon (Cameroun)");
			_region.put(124, "Canada");
			_region.put(132, "Cape Verde (Cabo Verde)");
			_region.put(136, "Cayman Islands");
			_region.put(140, "Central African Republic (R\u00e9publique Centrafricaine)");
			_region.put(148, "Chad (Tchad)");
			_region.put(152, "Chile");
			_region.put(156, "China (\u4e2d\u570b)");
			_region.put(162, "Christmas Island");
			_region.put(166, "Cocos [Keeling] Islands");
			_region.put(170, "Colombia");
			_region.put(174, "Comoros (Comores)");
			_region.put(178, "Congo [Republic]");
			_region.put(180, "Congo [DRC]");
			_region.put(184, "Cook Islands");
			_region.put(188, "Costa Rica");
			_region.put(384, "C\u00f4te d\u2019Ivoire");
			_region.put(191, "Croatia (Hrvatska)");
			_region.put(192, "Cuba");
			_region.put(196, "Cyprus (\u039a\u03c5\u03c0\u03c1\u03bf\u03c2)");
			_region.put(203, "Czech Republic (\u010cesko)");
			_region.put(208, "Denmark (Danmark)");
			_region.put(262, "Djibouti");
			_region.put(212, "Dominica");
			_region.put(214, "Dominican Republic");
			_region.put(218, "Ecuador");
			_region.put(818, "Egypt (\u202b\u0645\u0635\u0631\u202c\u200e)");
			_region.put(222, "El Salvador");
			_region.put(226, "Equatorial Guinea (Guinea Ecuatorial)");
			_region.put(232, "Eritrea (Ertra)");
			_region.put(233, "Estonia (Eesti)");
			_region.put(231, "Ethiopia (Ityop'iya)");
			_region.put(238, "Falkland Islands (Malvinas)");
			_region.put(234, "Faroe Islands");
			_region.put(857, "Falkland Islands [Islas Malvinas]");
			_region.put(242, "Fiji");
			_region.put(246, "Finland (Suomi)");
			_region.put(250, "France");
			_region.put(254, "French Guiana");
			_region.put(258, "French Polynesia");
			_region.put(260, "French Southern Territories");
			_region.put(266, "Gabon");
			_region.put(270, "Gambia");
			_region.put(268, "Georgia (\u10e1\u10d0\u10e5\u10d0\u10e0\u10d7\u10d5\u10d4\u10da\u10dd)");
			_region.put(276, "Germany (Deutschland)");
			_region.put(288, "Ghana");
			_region.put(292, "Gibraltar");
			_region.put(300, "Greece (\u0395\u03bb\u03bb\u03ac\u03c2)");
			_region.put(304, "Greenland");
			_region.put(308, "Grenada");
			_region.put(312, "Guadeloupe");
			_region.put(316, "Guam");
			_region.put(320, "Guatemala");
			_region.put(324, "Guinea(Guin\u00e9e)");
			// Key 831 is the standard numeric code for Guernsey.
			_region.put(831, "Guernsey");
			_region.put(624, "Guinea-Bissau(Guin\u00e9-Bissau)");
			_region.put(328, "Guyana");
			_region.put(332, "Haiti(Ha\u00efti)");
			_region.put(334, "Heard Island and McDonald Islands");
			_region.put(340, "Honduras");
			_region.put(344, "Hong Kong(\u9999\u6e2f)");
			_region.put(348, "Hungary (Magyarorsz\u00e1g)");
			_region.put(352, "Iceland (\u00cdsland)");
			_region.put(356, "India");
			_region.put(360, "Indonesia");
			_region.put(364, "Iran (\u202b\u0627\u06cc\u0631\u0627\u0646\u202c\u200e)");
			_region.put(859, "Iraq (\u202b\u0627\u0644\u0639\u0631\u0627\u0642\u202c\u200e)");
			_region.put(368, "Iraq");
			_region.put(372, "Ireland");
			_region.put(376, "Israel (\u202b\u05d9\u05e9\u05e8\u05d0\u05dc\u202c\u200e)");
			_region.put(380, "Italy (Italia)");
			_region.put(388, "Jamaica");
			_region.put(392, "Japan (\u65e5\u672c)");
			// Key 832 is the standard numeric code for Jersey.
			_region.put(832, "Jersey");
			_region.put(400, "Jordan (\u202b\u0627\u0644\u0627\u0631\u062f\u0646\u202c\u200e)");
			_region.put(398, "Kazakhstan (\u049a\u0430\u0437\u0430\u049b\u0441\u0442\u0430\u043d)");
			_region.put(404, "Kenya");
			_region.put(296, "Kiribati");
			_region.put(408, "Korea, DPR");
			_region.put(410, "Korea, Republic of");
			_region.put(414, "Kuwait (\u202b\u0627\u0644\u0643\u0648\u064a\u062a\u202c\u200e)");
			_region.put(417, "Kyrgyzstan (\u041a\u044b\u0440\u0433\u044b\u0437\u0441\u0442\u0430\u043d)");
			_region.put(418, "Laos (\u0e99\u0ea5\u0eb2\u0ea7)");
			_region.put(428, "Latvia (Latvija)");
			_region.put(422, "Lebanon (\u202b\u0644\u0628\u0646\u0627\u0646\u202c\u200e)");
			_region.put(426, "Lesotho");
			_region.put(430, "Liberia");
			_region.put(434, "Libya (\u202b\u0644\u064a\u0628\u064a\u0627\u202c\u200e)");
			_region.put(438, "Liechtenstein");
			_region.put(440, "Lithuania (Lietuva)");
			_region.put(442, "Luxembourg (L\u00ebtzebuerg)");
			_region.put(446, "Macau(\u6fb3\u9580)");
			_region.put(807, "Macedonia [FYROM] (\u041c\u0430\u043a\u0435\u0434\u043e\u043d\u0438\u0458\u0430)");
			_region.put(450, "Madagascar (Madagasikara)");
			_region.put(454, "Malawi");
			_region.put(458, "Malaysia");
			_region.put(462, "Maldives (\u202b\u078e\u07aa\u0796\u07ad\u0787\u07b0\u0783\u07a7 \u0794\u07a7\u0787\u07b0\u0783\u07a8\u0780\u07ab\u0789\u07b0\u0796\u202c\u200e)");
			_region.put(466, "Mali");
			_region.put(470, "Malta");
			_region.put(584, "Marshall Islands");
			_region.put(474, "Martinique");
			_region.put(478, "Mauritania (\u202b\u0645\u0648\u0631\u064a\u062a\u0627\u0646\u064a\u0627\u202c\u200e)");
			_region.put(480, "Mauritius");
			_region.put(175, "Mayotte");
			_region.put(484, "Mexico (M\u00e9xico)");
			_region.put(583, "Micronesia FS");
			_region.put(498, "Moldova");
			_region.put(492, "Monaco");
			_region.put(496, "Mongolia (\u041c\u043e\u043d\u0433\u043e\u043b \u0423\u043b\u0441)");
			_region.put(499, "Montenegro (\u0426\u0440\u043d\u0430 \u0413\u043e\u0440\u0430)");
			_region.put(500, "Montserrat");
			_region.put(504, "Morocco (\u202b\u0627\u0644\u0645\u063a\u0631\u0628\u202c\u200e)");
			_region.put(508, "Mozambique (Mo\u00e7ambique)");
			_region.put(104, "Myanmar [Burma] (Myanmar (Burma))");
			_region.put(516, "Namibia");
			_region.put(520, "Nauru (Naoero)");
			_region.put(524, "Nepal (\u0928\u0947\u092a\u093e\u0932)");
			_region.put(528, "Netherlands (Nederland)");
			_region.put(530, "Netherlands Antilles");
			_region.put(540, "New Caledonia");
			_region.put(554, "New Zealand");
			_region.put(558, "Nicaragua");
			_region.put(562, "Niger");
			_region.put(566, "Nigeria");
			_region.put(570, "Niue");
			_region.put(574, "Norfolk Island");
			_region.put(580, "Northern Mariana Islands");
			_region.put(861, "North Korea");
			_region.put(578, "Norway (Norge)");
			_region.put(512, "Oman (\u202b\u0639\u0645\u0627\u0646\u202c\u200e)");
			_region.put(586, "Pakistan (\u202b\u067e\u0627\u06a9\u0633\u062a\u0627\u0646\u202c\u200e)");
			_region.put(585, "Palau (Belau)");
			_region.put(275, "Palestinian Territories");
			_region.put(591, "Panama (Panam\u00e1)");
			_region.put(598, "Papua New Guinea");
			_region.put(600, "Paraguay");
			_region.put(604, "Peru (Per\u00fa)");
			_region.put(608, "Philippines (Pilipinas)");
			_region.put(612, "Pitcairn Islands");
			_region.put(616, "Poland (Polska)");
			_region.put(620, "Portugal");
			_region.put(630, "Puerto Rico");
			_region.put(634, "Qatar (\u202b\u0642\u0637\u0631\u202c\u200e)");
			_region.put(638, "R\u00e9union");
			_region.put(642, "Romania (Rom\u00e2nia)");
			_region.put(643, "Russia (\u0420\u043e\u0441\u0441\u0438\u044f)");
			_region.put(646, "Rwanda");
			_region.put(654, "Saint Helena");
			_region.put(659, "Saint Kitts and Nevis");
			_region.put(662, "Saint Lucia");
			_region.put(666, "Saint Pierre and Miquelon");
			_region.put(670, "Saint Vincent and the Grenadines");
			_region.put(882, "Samoa");
			_region.put(674, "San Marino");
			_region.put(678, "S\u00e3o Tom\u00e9 and Pr\u00edncipe");
			_region.put(682, "Saudi Arabia (\u202b\u0627\u0644\u0645\u0645\u0644\u0643\u0629 \u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629\u202c\u200e)");
			_region.put(686, "Senegal (S\u00e9n\u00e9gal)");
			_region.put(688, "Serbia (\u0421\u0440\u0431\u0438\u0458\u0430)");
			_region.put(891, "Serbia and Montenegro (\u0421\u0440\u0431\u0438\u0458\u0430 \u0438 \u0426\u0440\u043d\u0430 \u0413\u043e\u0440\u0430)");
			_region.put(690, "Seychelles");
			_region.put(694, "Sierra Leone");
			_region.put(702, "Singapore (Singapura)");
			_region.put(703, "Slovakia (Slovensko)");
			_region.put(705, "Slovenia (Slovenija)");
			_region.put(90, "Solomon Islands");
			_region.put(706, "Somalia (Soomaaliya)");
			_region.put(710, "South Africa");
			_region.put(239, "South Georgia and the South Sandwich Islands");
			_region.put(724, "Spain (Espa\u00f1a)");
			_region.put(862, "South Korea");
			_region.put(144, "Sri Lanka");
			_region.put(736, "Sudan (\u202b\u0627\u0644\u0633\u0648\u062f\u0627\u0646\u202c\u200e)");
			_region.put(740, "Suriname");
			_region.put(744, "Svalbard and Jan Mayen");
			_region.put(748, "Swaziland");
			_region.put(752, "Sweden (Sverige)");
			_region.put(756, "Switzerland (Schweiz)");
			_region.put(760, "Syria (\u202b\u0633\u0648\u0631\u064a\u0627\u202c\u200e)");
			_region.put(158, "Taiwan(\u53f0\u7063)");
			_region.put(762, "Tajikistan (\u0422\u043e\u04b7\u0438\u043a\u0438\u0441\u0442\u043e\u043d)");
			_region.put(834, "Tanzania");
			_region.put(764, "Thailand (\u0e23\u0e32\u0e0a\u0e2d\u0e32\u0e13\u0e32\u0e08\u0e31\u0e01\u0e23\u0e44\u0e17\u0e22)");
			_region.put(626, "Timor-Leste");
			_region.put(768, "Togo");
			_region.put(772, "Tokelau");
			_region.put(776, "Tonga");
			_region.put(780, "Trinidad and Tobago");
			_region.put(788, "Tunisia (\u202b\u062a\u0648\u0646\u0633\u202c\u200e)");
			_region.put(792, "Turkey (T\u00fcrkiye)");
			_region.put(795, "Turkmenistan (T\u00fcrkmenistan)");
			_region.put(796, "Turks and Caicos Islands");
			_region.put(798, "Tuvalu");
			_region.put(800, "Uganda");
			_region.put(804, "Ukraine (\u0423\u043a\u0440\u0430\u0457\u043d\u0430)");
			_region.put(784, "United Arab Emirates (\u202b\u0627\u0644\u0625\u0645\u0627\u0631\u0627\u062a \u0627\u0644\u0639\u0631\u0628\u064a\u0651\u0629 \u0627\u0644\u0645\u062a\u0651\u062d\u062f\u0629\u202c\u200e)");
			_region.put(826, "United Kingdom");
			_region.put(840, "United States");
			_region.put(581, "U.S. Minor Outlying Islands");
			_region.put(863, "U.S. Virgin Islands");
			_region.put(858, "Uruguay");
			_region.put(860, "Uzbekistan");
			_region.put(548, "Vanuatu");
			_region.put(336, "Vatican City (Citt\u00e0 del Vaticano)");
			_region.put(862, "Venezuela");
			_region.put(704, "Vietnam (Vi\u1ec7t Nam)");
			_region.put(92, "Virgin Islands, British");
			_region.put(850, "Virgin Islands, U.S.");
			_region.put(876, "Wallis and Futuna");
			_region.put(732, "Western Sahara (\u202b\u0627\u0644\u0635\u062d\u0631\u0627\u0621 \u0627\u0644\u063a\u0631\u0628\u064a\u0629\u202c\u200e)");
			_region.put(887, "Yemen (\u202b\u0627\u0644\u064a\u0645\u0646\u202c\u200e)");
			_region.put(894, "Zambia");
			_region.put(716, "Zimbabwe");
		}
	}

	/**
	 * Returns the instance created during class initialization; no new Region is built, so every
	 * caller shares one table.
	 */
	public static Region getInstance() {
		return s_region;
	}
	
	/**
	 * Looks up one name with SparseArray.get, a binary search over the sorted keys. An id that was
	 * never put, for example 5, yields null rather than Unknown, so callers must handle null
	 * themselves.
	 */
	public String getRegion(int regionId){
		return _region.get(regionId);
	}

	/**
	 * Copies every value into a new list in index order, which is ascending key order. Position 0
	 * holds Unknown (key 0), position 1 the entry for key 4 and position 2 the entry for key 8. A
	 * list position is therefore not the region id. Each key adds one element, so a name stored
	 * under two keys appears twice.
	 */
	public ArrayList<String> getRegionNamesList() {
		ArrayList<String> names = new ArrayList<String>();
		// Size is read once, so the loop relies on no entries being added or removed while it
		// runs.
		int size = _region.size();
		int i = 0;
		// valueAt(i) is valid from 0 to size-1; on an empty array the body never runs and an empty
		// list is returned.
		for (i = 0 ;i < size; ++i) {
			String name = _region.valueAt(i);
			names.add(name);
		}
		return names;
	}
	
	/**
	 * Builds the same key-ordered sequence as getRegionNamesList, then copies it into an array of
	 * exactly that length. Names at equal positions therefore match between the two results.
	 */
	public String[] getRegionNamesArray(){
		ArrayList<String> names = new ArrayList<String>();
		int size = _region.size();
		int i = 0;
		for (i = 0 ;i < size; ++i) {
			String name = _region.valueAt(i);
			names.add(name);
		}
		int length = names.size();
		// The array is sized from the list, and every stored name is a non-null literal, so each
		// slot from 0 to length-1 ends up holding a name.
		String[] namesArray = new String[length];
		for (int j = 0; j < length; ++j){
			namesArray[j] = names.get(j);
		}
		return namesArray;
	}
}
