/* Stand-in for the Adept SDK's dmgr.h: only what the JNI glue calls. */
#ifndef DMGR_H
#define DMGR_H

#define dinfoDCAP	1

BOOL DmgrOpen(HIF* phif, char* szSel);
BOOL DmgrClose(HIF hif);
BOOL DmgrEnumDevices(int* pcdvc);
BOOL DmgrGetDvc(int idvc, DVC* pdvc);
BOOL DmgrGetInfo(DVC* pdvc, DINFO dinfo, void* pInfo);
ERC  DmgrGetLastError(void);
BOOL DmgrSzFromErc(ERC erc, char* szErc, char* szErcMessage);

#endif
