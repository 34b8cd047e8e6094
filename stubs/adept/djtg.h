/* Stand-in for the Adept SDK's djtg.h: only what the JNI glue calls. */
#ifndef DJTG_H
#define DJTG_H

BOOL DjtgEnable(HIF hif);
BOOL DjtgDisable(HIF hif);
BOOL DjtgGetPortProperties(HIF hif, INT32 prtReq, DWORD* pdprp);
BOOL DjtgPutTmsTdiBits(HIF hif, BYTE* pbTmsTdi, BYTE* pbTdo, DWORD cbit, BOOL fOverlap);
BOOL DjtgPutTmsBits(HIF hif, BOOL fTdi, BYTE* pbTms, BYTE* pbTdo, DWORD cbit, BOOL fOverlap);
BOOL DjtgPutTdiBits(HIF hif, BOOL fTms, BYTE* pbTdi, BYTE* pbTdo, DWORD cbit, BOOL fOverlap);
BOOL DjtgClockTck(HIF hif, BOOL fTms, BOOL fTdi, DWORD cclk, BOOL fOverlap);

#endif
