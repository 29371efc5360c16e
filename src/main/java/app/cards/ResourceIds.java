package app.cards;

// Raw string resource ids, named by their values
public abstract class ResourceIds
{
	/**
	 * Each name is its value in hexadecimal, e.g. 0x7F0A0037 = 2131361847, so keep the two in step
	 * when editing. These are compile-time constants, so Java copies them into every class that
	 * reads them; after changing a value, rebuild those classes too. Declaration order has no
	 * effect.
	 */
	public static final int resId7F0A0037 = 2131361847;
	public static final int resId7F0A008C = 2131361932;
	public static final int resId7F0A00FA = 2131362042;
	public static final int resId7F0A0038 = 2131361848;
	public static final int resId7F0A008E = 2131361934;
	public static final int resId7F0A003A = 2131361850;
	public static final int resId7F0A008F = 2131361935;
	public static final int resId7F0A003D = 2131361853;
	public static final int resId7F0A0090 = 2131361936;
	public static final int resId7F0A003F = 2131361855;
	public static final int resId7F0A0091 = 2131361937;
	public static final int resId7F0A0043 = 2131361859;
	public static final int resId7F0A0092 = 2131361938;
	public static final int resId7F0A0044 = 2131361860;
	public static final int resId7F0A0097 = 2131361943;
	public static final int resId7F0A0045 = 2131361861;
	public static final int resId7F0A0098 = 2131361944;
	public static final int resId7F0A0046 = 2131361862;
	public static final int resId7F0A009A = 2131361946;
	public static final int resId7F0A0047 = 2131361863;
	public static final int resId7F0A00A1 = 2131361953;
	public static final int resId7F0A0048 = 2131361864;
	public static final int resId7F0A00A2 = 2131361954;
	public static final int resId7F0A0049 = 2131361865;
	public static final int resId7F0A00A4 = 2131361956;
	public static final int resId7F0A004A = 2131361866;
	public static final int resId7F0A00AA = 2131361962;
	public static final int resId7F0A004B = 2131361867;
	public static final int resId7F0A00AB = 2131361963;
	public static final int resId7F0A004C = 2131361868;
	public static final int resId7F0A00AC = 2131361964;
	public static final int resId7F0A004F = 2131361871;
	public static final int resId7F0A00AD = 2131361965;
	public static final int resId7F0A0050 = 2131361872;
	public static final int resId7F0A00AE = 2131361966;
	public static final int resId7F0A0051 = 2131361873;
	public static final int resId7F0A00AF = 2131361967;
	public static final int resId7F0A0052 = 2131361874;
	public static final int resId7F0A00B0 = 2131361968;
	public static final int resId7F0A0053 = 2131361875;
	public static final int resId7F0A00B1 = 2131361969;
	public static final int resId7F0A0054 = 2131361876;
	public static final int resId7F0A00B2 = 2131361970;
	public static final int resId7F0A0055 = 2131361877;
	public static final int resId7F0A00B4 = 2131361972;
	public static final int resId7F0A005B = 2131361883;
	public static final int resId7F0A00B9 = 2131361977;
	public static final int resId7F0A005C = 2131361884;
	public static final int resId7F0A00BC = 2131361980;
	public static final int resId7F0A005D = 2131361885;
	public static final int resId7F0A00BD = 2131361981;
	public static final int resId7F0A005E = 2131361886;
	public static final int resId7F0A00BE = 2131361982;
	
	/**
	 * Resources.getString throws Resources.NotFoundException for an id missing from the app's
	 * resources, so every value here must exist as a string resource in the built app.
	 */
	public static final int resId7F0A0002 = 2131361794;
	public static final int resId7F0A005F = 2131361887;
	public static final int resId7F0A00BF = 2131361983;
	public static final int resId7F0A000D = 2131361805;
	public static final int resId7F0A0060 = 2131361888;
	public static final int resId7F0A00C0 = 2131361984;
	public static final int resId7F0A0012 = 2131361810;
	public static final int resId7F0A0061 = 2131361889;
	public static final int resId7F0A00C1 = 2131361985;
	public static final int resId7F0A0015 = 2131361813;
	public static final int resId7F0A0062 = 2131361890;
	public static final int resId7F0A00C2 = 2131361986;
	public static final int resId7F0A0017 = 2131361815;
	public static final int resId7F0A006F = 2131361903;
	public static final int resId7F0A00C3 = 2131361987;
	public static final int resId7F0A0018 = 2131361816;
	public static final int resId7F0A0070 = 2131361904;
	public static final int resId7F0A00C9 = 2131361993;
	public static final int resId7F0A0019 = 2131361817;
	public static final int resId7F0A0071 = 2131361905;
	public static final int resId7F0A00CB = 2131361995;
	public static final int resId7F0A001A = 2131361818;
	public static final int resId7F0A0072 = 2131361906;
	public static final int resId7F0A00CC = 2131361996;
	public static final int resId7F0A001B = 2131361819;
	public static final int resId7F0A0073 = 2131361907;
	public static final int resId7F0A00CD = 2131361997;
	public static final int resId7F0A0020 = 2131361824;
	public static final int resId7F0A0075 = 2131361909;
	public static final int resId7F0A00D5 = 2131362005;
	public static final int resId7F0A0023 = 2131361827;
	public static final int resId7F0A0076 = 2131361910;
	public static final int resId7F0A00E2 = 2131362018;
	public static final int resId7F0A0024 = 2131361828;
	public static final int resId7F0A0077 = 2131361911;
	public static final int resId7F0A00E7 = 2131362023;
	public static final int resId7F0A0025 = 2131361829;
	public static final int resId7F0A0078 = 2131361912;
	public static final int resId7F0A00E8 = 2131362024;
	public static final int resId7F0A0026 = 2131361830;
	public static final int resId7F0A0079 = 2131361913;
	public static final int resId7F0A00E9 = 2131362025;
	public static final int resId7F0A0027 = 2131361831;
	public static final int resId7F0A007A = 2131361914;
	public static final int resId7F0A00EA = 2131362026;
	public static final int resId7F0A0028 = 2131361832;
	public static final int resId7F0A007B = 2131361915;
	public static final int resId7F0A00EB = 2131362027;
	public static final int resId7F0A0029 = 2131361833;
	public static final int resId7F0A007E = 2131361918;
	public static final int resId7F0A00EC = 2131362028;
	public static final int resId7F0A002A = 2131361834;
	public static final int resId7F0A007F = 2131361919;
	public static final int resId7F0A00ED = 2131362029;
	public static final int resId7F0A002B = 2131361835;
	public static final int resId7F0A0080 = 2131361920;
	public static final int resId7F0A00EE = 2131362030;
	public static final int resId7F0A002C = 2131361836;
	public static final int resId7F0A0081 = 2131361921;
	public static final int resId7F0A00EF = 2131362031;
	public static final int resId7F0A0031 = 2131361841;
	public static final int resId7F0A0082 = 2131361922;
	public static final int resId7F0A00F1 = 2131362033;
	public static final int resId7F0A0032 = 2131361842;
	public static final int resId7F0A0086 = 2131361926;
	public static final int resId7F0A00F3 = 2131362035;
	/**
	 * SynthDeck reads this both as its card symbol and as the image name used when it has no
	 * source deck, so changing it changes both.
	 */
	public static final int resId7F0A0033 = 2131361843;
	public static final int resId7F0A0088 = 2131361928;
	public static final int resId7F0A00F4 = 2131362036;
	public static final int resId7F0A0034 = 2131361844;
	public static final int resId7F0A0089 = 2131361929;
	public static final int resId7F0A00F5 = 2131362037;
	public static final int resId7F0A0035 = 2131361845;
	public static final int resId7F0A008A = 2131361930;
	public static final int resId7F0A00F6 = 2131362038;
	public static final int resId7F0A0036 = 2131361846;
	public static final int resId7F0A008B = 2131361931;
	/**
	 * A duplicate name fails to compile, but a duplicate value compiles silently, so check values
	 * before adding one.
	 */
	public static final int resId7F0A00F7 = 2131362039;
}
