/* Stand-in for the Adept SDK's depp.h: only what the JNI glue calls. */
#ifndef DEPP_H
#define DEPP_H

BOOL DeppEnable(HIF hif);
BOOL DeppDisable(HIF hif);
BOOL DeppPutRegSet(HIF hif, BYTE* pbAddrData, DWORD nAddrDataPairs, BOOL fOverlap);
BOOL DeppGetRegSet(HIF hif, BYTE* pbAddr, BYTE* pbData, DWORD cbData, BOOL fOverlap);
BOOL DeppPutRegRepeat(HIF hif, BYTE bAddr, BYTE* pbData, DWORD cbData, BOOL fOverlap);
BOOL DeppGetRegRepeat(HIF hif, BYTE bAddr, BYTE* pbData, DWORD cbData, BOOL fOverlap);

#endif
