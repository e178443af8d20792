package com.calvovik.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of the settings screen that capture nothing, created once and shared.
internal object `ComposableSingletons$SettingsScreenKt` {
/**
 * Kotlin creates every entry in this object together, in declaration order, the first time any one
 * of them is read. The JVM runs that initialisation once per process, even if several threads read
 * at the same time. An entry may refer to one declared above it. One declared below would still be
 * null at that point. This entry takes a RowScope receiver as a plain first parameter and passes
 * it on, so the target runs inside the same Row scope its caller provided.
 */
internal val lambda_1 =composableLambdaInstance(747900274, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda2_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
/**
 * This is the first entry with no receiver, for slots that supply only the composer and the change
 * bits. The integer is the group key the runtime uses to find this lambda's place in the
 * composition. If it is edited, the runtime sees a new group, and whatever that content remembered
 * is dropped on the next recomposition.
 */
internal val lambda_2 =composableLambdaInstance(1980197515, false,{composer:Composer?,changed:Int->
settingsScreenLambda9_0(composer,changed)
}) as Function2<Composer, Int, Unit>
/**
 * The false argument turns off tracking. The block is fixed when the instance is created and never
 * replaced, so nothing needs invalidating when it changes, and the instance does not record which
 * scopes read it.
 */
internal val lambda_3 =composableLambdaInstance(993614826, false,{composer:Composer?,changed:Int->
settingsScreenLambda10_0(composer,changed)
}) as Function2<Composer, Int, Unit>
/**
 * The cast fixes which invoke arity callers see, since the instance supports several arities.
 * Generic type arguments are erased at run time, so a cast naming the wrong parameter types passes
 * here. It only fails when the lambda is invoked with arguments the block cannot take.
 */
internal val lambda_4 =composableLambdaInstance(529838895, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda15_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
/**
 * Keys are compared only for equality, so a negative key works exactly like a positive one. A new
 * entry needs a key that no other entry in this object already uses.
 */
internal val lambda_5 =composableLambdaInstance(-193770875, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda22_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
/**
 * The changed argument carries the caller's per-parameter change bits. Passing them through
 * untouched lets the target skip its body when the caller already knows nothing changed. Passing
 * zero instead marks every input as uncertain, so the target would compare each one itself on
 * every recomposition.
 */
internal val lambda_6 =composableLambdaInstance(1690002449, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda24_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_7 =composableLambdaInstance(1455854072, false,{composer:Composer?,changed:Int->
settingsScreenLambda25_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_8 =composableLambdaInstance(-699318097, false,{composer:Composer?,changed:Int->
settingsScreenLambda26_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_9 =composableLambdaInstance(-120551952, false,{composer:Composer?,changed:Int->
settingsScreenLambda27_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_10 =composableLambdaInstance(458214193, false,{composer:Composer?,changed:Int->
settingsScreenLambda30_0(composer,changed)
}) as Function2<Composer, Int, Unit>
/**
 * This is the first entry with a ColumnScope receiver, built the same way as the RowScope entries.
 * Because of erasure, giving this instance to a slot that supplies a RowScope would pass the cast.
 * It would then fail with a ClassCastException when the block receives a scope of the wrong type.
 */
internal val lambda_11 =composableLambdaInstance(520392227, false,{columnScope:ColumnScope,composer:Composer?,changed:Int->
settingsScreenLambda31_0(columnScope,composer,changed)
}) as Function3<ColumnScope, Composer, Int, Unit>
internal val lambda_12 =composableLambdaInstance(-1394344982, false,{composer:Composer?,changed:Int->
settingsScreenLambda33_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_13 =composableLambdaInstance(1631630812, false,{composer:Composer?,changed:Int->
settingsScreenLambda33_1(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_14 =composableLambdaInstance(1362675269, false,{composer:Composer?,changed:Int->
settingsScreenLambda34_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_15 =composableLambdaInstance(-1595654492, false,{composer:Composer?,changed:Int->
settingsScreenLambda34_1(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_16 =composableLambdaInstance(-1661958367, false,{composer:Composer?,changed:Int->
settingsScreenLambda33_2(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_17 =composableLambdaInstance(1150782153, false,{composer:Composer?,changed:Int->
settingsScreenLambda33_3(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_18 =composableLambdaInstance(-97781902, false,{composer:Composer?,changed:Int->
settingsScreenLambda34_2(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_19 =composableLambdaInstance(-1399695983, false,{composer:Composer?,changed:Int->
settingsScreenLambda34_3(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_20 =composableLambdaInstance(794458559, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda36_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_21 =composableLambdaInstance(-771339378, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda38_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_22 =composableLambdaInstance(-271347501, false,{composer:Composer?,changed:Int->
settingsScreenLambda39_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_23 =composableLambdaInstance(1311628206, false,{composer:Composer?,changed:Int->
settingsScreenLambda40_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_24 =composableLambdaInstance(-222651096, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda42_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_25 =composableLambdaInstance(-1715914953, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda44_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_26 =composableLambdaInstance(2034908988, false,{composer:Composer?,changed:Int->
settingsScreenLambda45_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_27 =composableLambdaInstance(1704461501, false,{composer:Composer?,changed:Int->
settingsScreenLambda46_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_28 =composableLambdaInstance(-2056362206, false,{composer:Composer?,changed:Int->
settingsScreenLambda47_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_29 =composableLambdaInstance(-1786483564, false,{composer:Composer?,changed:Int->
settingsScreenLambda51_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_30 =composableLambdaInstance(1740244669, false,{composer:Composer?,changed:Int->
settingsScreenLambda52_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_31 =composableLambdaInstance(2053694300, false,{composer:Composer?,changed:Int->
settingsScreenLambda53_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_32 =composableLambdaInstance(-1927823365, false,{composer:Composer?,changed:Int->
settingsScreenLambda54_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_33 =composableLambdaInstance(1844201251, false,{composer:Composer?,changed:Int->
settingsScreenLambda55_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_34 =composableLambdaInstance(2114079893, false,{composer:Composer?,changed:Int->
settingsScreenLambda56_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_35 =composableLambdaInstance(1345840830, false,{composer:Composer?,changed:Int->
settingsScreenLambda58_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_36 =composableLambdaInstance(1659290461, false,{composer:Composer?,changed:Int->
settingsScreenLambda59_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_37 =composableLambdaInstance(749983954, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda60_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_38 =composableLambdaInstance(499279073, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda62_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_39 =composableLambdaInstance(-742780186, false,{composer:Composer?,changed:Int->
settingsScreenLambda63_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_40 =composableLambdaInstance(-294664601, false,{composer:Composer?,changed:Int->
settingsScreenLambda64_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_41 =composableLambdaInstance(-2140216325, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda66_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_42 =composableLambdaInstance(1745528906, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda68_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_43 =composableLambdaInstance(2127489295, false,{composer:Composer?,changed:Int->
settingsScreenLambda69_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_44 =composableLambdaInstance(-1274353558, false,{composer:Composer?,changed:Int->
settingsScreenLambda70_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_45 =composableLambdaInstance(-1670816323, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda71_1(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
/**
 * This is a ColumnScope entry like lambda_11. Its target expects the Column scope of whatever slot
 * it fills, so it must only be given to slots that supply one.
 */
internal val lambda_46 =composableLambdaInstance(1764733402, false,{columnScope:ColumnScope,composer:Composer?,changed:Int->
settingsScreenLambda74_0(columnScope,composer,changed)
}) as Function3<ColumnScope, Composer, Int, Unit>
internal val lambda_47 =composableLambdaInstance(1241443950, false,{composer:Composer?,changed:Int->
settingsScreenLambda75_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_48 =composableLambdaInstance(1311075028, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda77_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_49 =composableLambdaInstance(-1943122589, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda79_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_50 =composableLambdaInstance(93176552, false,{composer:Composer?,changed:Int->
settingsScreenLambda79_1(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_51 =composableLambdaInstance(1359247337, false,{composer:Composer?,changed:Int->
settingsScreenLambda79_2(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_52 =composableLambdaInstance(547291892, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda81_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_53 =composableLambdaInstance(-1421601594, false,{columnScope:ColumnScope,composer:Composer?,changed:Int->
settingsScreenLambda85_0(columnScope,composer,changed)
}) as Function3<ColumnScope, Composer, Int, Unit>
internal val lambda_54 =composableLambdaInstance(485576554, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda87_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_55 =composableLambdaInstance(1472976936, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda89_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_56 =composableLambdaInstance(-1700279096, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda91_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_57 =composableLambdaInstance(2088262997, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda93_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_58 =composableLambdaInstance(1937992499, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda95_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_59 =composableLambdaInstance(-1420531336, false,{composer:Composer?,changed:Int->
settingsScreenLambda96_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_60 =composableLambdaInstance(904563851, false,{composer:Composer?,changed:Int->
settingsScreenLambda97_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_61 =composableLambdaInstance(-246140428, false,{composer:Composer?,changed:Int->
settingsScreenLambda98_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_62 =composableLambdaInstance(-791457214, false,{composer:Composer?,changed:Int->
settingsScreenLambda99_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_63 =composableLambdaInstance(384135187, false,{composer:Composer?,changed:Int->
settingsScreenLambda99_1(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_64 =composableLambdaInstance(-1847801065, false,{composer:Composer?,changed:Int->
settingsScreenLambda100_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_65 =composableLambdaInstance(1889182168, false,{composer:Composer?,changed:Int->
settingsScreenLambda100_1(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_66 =composableLambdaInstance(-2045860668, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda81_1(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_67 =composableLambdaInstance(-740610000, false,{composer:Composer?,changed:Int->
settingsScreenLambda81_2(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_68 =composableLambdaInstance(672346530, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda81_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_69 =composableLambdaInstance(1083453041, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda81_4(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_70 =composableLambdaInstance(2019896502, false,{composer:Composer?,changed:Int->
settingsScreenLambda101_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_71 =composableLambdaInstance(50024393, false,{composer:Composer?,changed:Int->
settingsScreenLambda102_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_72 =composableLambdaInstance(171872252, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda104_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_73 =composableLambdaInstance(-315272194, false,{composer:Composer?,changed:Int->
settingsScreenLambda105_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_74 =composableLambdaInstance(319205571, false,{composer:Composer?,changed:Int->
settingsScreenLambda105_1(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_75 =composableLambdaInstance(-1753294451, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda104_1(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_76 =composableLambdaInstance(1310292164, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda107_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_77 =composableLambdaInstance(-871101850, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda107_1(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_78 =composableLambdaInstance(-459995339, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda110_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_79 =composableLambdaInstance(-81535941, false,{composer:Composer?,changed:Int->
settingsScreenLambda111_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_80 =composableLambdaInstance(-867697378, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda113_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_81 =composableLambdaInstance(-819212724, false,{composer:Composer?,changed:Int->
settingsScreenLambda114_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_82 =composableLambdaInstance(1221477507, false,{composer:Composer?,changed:Int->
settingsScreenLambda115_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_83 =composableLambdaInstance(-1010745236, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda117_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_84 =composableLambdaInstance(-44281104, false,{composer:Composer?,changed:Int->
settingsScreenLambda118_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_85 =composableLambdaInstance(450667047, false,{composer:Composer?,changed:Int->
settingsScreenLambda119_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_86 =composableLambdaInstance(399574097, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda121_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_87 =composableLambdaInstance(-148881210, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda123_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_88 =composableLambdaInstance(163625175, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda125_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_89 =composableLambdaInstance(1156369458, false,{composer:Composer?,changed:Int->
settingsScreenLambda126_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_90 =composableLambdaInstance(2142056259, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda128_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_91 =composableLambdaInstance(-1741804526, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda130_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_92 =composableLambdaInstance(-805361065, false,{composer:Composer?,changed:Int->
settingsScreenLambda131_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_93 =composableLambdaInstance(-1363345128, false,{composer:Composer?,changed:Int->
settingsScreenLambda132_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_94 =composableLambdaInstance(619739667, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda137_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_95 =composableLambdaInstance(363839050, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda139_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_96 =composableLambdaInstance(-1923974511, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda141_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_97 =composableLambdaInstance(-520896757, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda143_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_98 =composableLambdaInstance(-1405632564, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda145_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_99 =composableLambdaInstance(-643112641, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda147_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_100 =composableLambdaInstance(-1534502066, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda103_1(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_101 =composableLambdaInstance(-1096481965, false,{composer:Composer?,changed:Int->
settingsScreenLambda103_2(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_102 =composableLambdaInstance(547916030, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda103_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_103 =composableLambdaInstance(-1624182932, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda103_4(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_104 =composableLambdaInstance(2118735421, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda103_5(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_105 =composableLambdaInstance(-1975917608, false,{composer:Composer?,changed:Int->
settingsScreenLambda153_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_106 =composableLambdaInstance(-926048393, false,{composer:Composer?,changed:Int->
settingsScreenLambda154_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_107 =composableLambdaInstance(-585288852, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda155_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_108 =composableLambdaInstance(-1758613947, false,{composer:Composer?,changed:Int->
settingsScreenLambda156_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_109 =composableLambdaInstance(-676805660, false,{composer:Composer?,changed:Int->
settingsScreenLambda158_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_110 =composableLambdaInstance(1547896794, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda160_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_111 =composableLambdaInstance(2007434310, false,{composer:Composer?,changed:Int->
settingsScreenLambda163_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_112 =composableLambdaInstance(-1205724699, false,{composer:Composer?,changed:Int->
settingsScreenLambda166_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_113 =composableLambdaInstance(1018977755, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda168_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_114 =composableLambdaInstance(520489644, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda170_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_115 =composableLambdaInstance(1478515271, false,{composer:Composer?,changed:Int->
settingsScreenLambda171_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_116 =composableLambdaInstance(-627649370, false,{composer:Composer?,changed:Int->
settingsScreenLambda172_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_117 =composableLambdaInstance(-476235067, false,{composer:Composer?,changed:Int->
settingsScreenLambda173_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_118 =composableLambdaInstance(305861825, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda175_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_119 =composableLambdaInstance(-354422704, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda177_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_120 =composableLambdaInstance(1498331349, false,{composer:Composer?,changed:Int->
settingsScreenLambda178_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_121 =composableLambdaInstance(-630525060, false,{composer:Composer?,changed:Int->
settingsScreenLambda179_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_122 =composableLambdaInstance(-1598485989, false,{composer:Composer?,changed:Int->
settingsScreenLambda180_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_123 =composableLambdaInstance(32855767, false,{composer:Composer?,changed:Int->
settingsScreenLambda180_1(composer,changed)
}) as Function2<Composer, Int, Unit>
/**
 * The 181, 182 and 183 groups interleave from here to lambda_130. lambda_125 takes a RowScope
 * while lambda_124 and lambda_128 in the same group do not. Compare the block parameters rather
 * than assuming one form per group.
 */
internal val lambda_124 =composableLambdaInstance(-534056266, false,{composer:Composer?,changed:Int->
settingsScreenLambda181_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_125 =composableLambdaInstance(-1305080339, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda181_1(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_126 =composableLambdaInstance(826690304, false,{composer:Composer?,changed:Int->
settingsScreenLambda182_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_127 =composableLambdaInstance(1485073183, false,{composer:Composer?,changed:Int->
settingsScreenLambda183_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_128 =composableLambdaInstance(1063196697, false,{composer:Composer?,changed:Int->
settingsScreenLambda181_3(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_129 =composableLambdaInstance(-1893278344, false,{composer:Composer?,changed:Int->
settingsScreenLambda182_1(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_130 =composableLambdaInstance(692078593, false,{composer:Composer?,changed:Int->
settingsScreenLambda183_1(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_131 =composableLambdaInstance(2060847046, false,{composer:Composer?,changed:Int->
settingsScreenLambda184_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_132 =composableLambdaInstance(-1703567538, false,{composer:Composer?,changed:Int->
settingsScreenLambda185_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_133 =composableLambdaInstance(510660293, false,{composer:Composer?,changed:Int->
settingsScreenLambda187_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_134 =composableLambdaInstance(-1955100666, false,{composer:Composer?,changed:Int->
settingsScreenLambda189_0(composer,changed)
}) as Function2<Composer, Int, Unit>
/**
 * From here to lambda_139 the entries take a RowScope. Each forwards its receiver unchanged, so
 * the target's layout decisions stay within the Row its caller built.
 */
internal val lambda_135 =composableLambdaInstance(1715186480, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda190_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_136 =composableLambdaInstance(604802137, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda192_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_137 =composableLambdaInstance(-1070278023, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda194_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_138 =composableLambdaInstance(640157372, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda196_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_139 =composableLambdaInstance(210499066, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda198_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_140 =composableLambdaInstance(335654805, false,{composer:Composer?,changed:Int->
settingsScreenLambda199_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_141 =composableLambdaInstance(-627497773, false,{composer:Composer?,changed:Int->
settingsScreenLambda200_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_142 =composableLambdaInstance(823803608, false,{composer:Composer?,changed:Int->
settingsScreenLambda201_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_143 =composableLambdaInstance(-109329525, false,{composer:Composer?,changed:Int->
settingsScreenLambda202_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_144 =composableLambdaInstance(538897932, false,{composer:Composer?,changed:Int->
settingsScreenLambda203_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_145 =composableLambdaInstance(-852374317, false,{composer:Composer?,changed:Int->
settingsScreenLambda204_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_146 =composableLambdaInstance(-965984812, false,{composer:Composer?,changed:Int->
settingsScreenLambda205_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_147 =composableLambdaInstance(1273248119, false,{composer:Composer?,changed:Int->
settingsScreenLambda206_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_148 =composableLambdaInstance(1218594088, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda207_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_149 =composableLambdaInstance(-670839217, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda209_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_150 =composableLambdaInstance(-912267104, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda211_3(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_151 =composableLambdaInstance(-633836326, false,{composer:Composer?,changed:Int->
settingsScreenLambda212_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_152 =composableLambdaInstance(1033566473, false,{composer:Composer?,changed:Int->
settingsScreenLambda213_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_153 =composableLambdaInstance(-1680957655, false,{composer:Composer?,changed:Int->
settingsScreenLambda214_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_154 =composableLambdaInstance(-93533796, false,{composer:Composer?,changed:Int->
settingsScreenLambda215_0(composer,changed)
}) as Function2<Composer, Int, Unit>
internal val lambda_155 =composableLambdaInstance(543661106, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda216_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_156 =composableLambdaInstance(-1304414269, false,{rowScope:RowScope,composer:Composer?,changed:Int->
settingsScreenLambda218_0(rowScope,composer,changed)
}) as Function3<RowScope, Composer, Int, Unit>
internal val lambda_157 =composableLambdaInstance(-1938030178, false,{composer:Composer?,changed:Int->
settingsScreenLambda219_0(composer,changed)
}) as Function2<Composer, Int, Unit>
/**
 * This is the last entry. Appending another one does not change the keys of those above it,
 * because each key is written out in full rather than derived from its position.
 */
internal val lambda_158 =composableLambdaInstance(-336864131, false,{composer:Composer?,changed:Int->
settingsScreenLambda220_0(composer,changed)
}) as Function2<Composer, Int, Unit>
}
