/*
 * Stand-in for Digilent's Adept runtime (dmgr, depp, djtg) and the boards behind it;
 * not the real runtime. Boards attached: ADEPT_DEVICES, comma-separated "name/conn".
 * Each board has 256 one-byte DEPP registers, a 64 KiB CSR space and one JTAG bypass bit,
 * kept across close and open while the process runs.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "dpcdecl.h"
#include "dmgr.h"
#include "depp.h"
#include "djtg.h"

#define MAXBOARDS	16
#define BIT(pb, i)	((pb)[(i)/8] >> (i)%8 & 1)

typedef struct {
	DVC		dvc;
	int		open, epp, jtg, bypass;
	int		armed[256];		/* register A took a lone header: its next read starts at armedAdr */
	DWORD	armedAdr[256];
	BYTE	reg[256];
	BYTE	csr[65536];
} BOARD;

enum { ercNone, ercNoDevice, ercNotOpen, ercPortDisabled, ercBadRequest };
static const char *ercNames[] = { "ercNone", "ercNoDevice", "ercNotOpen", "ercPortDisabled", "ercBadRequest" };
static const char *ercMessages[] = {
	"no error",
	"no attached board has that name or connection",
	"no board is open on that handle",
	"the port is not enabled",
	"the board does not know that port or info"
};

static BOARD *boards;
static int nboards = -1;
static ERC lastErc = ercNone;

static BOOL fail (ERC erc)
{
	lastErc = erc;
	return 0;
}

static void attach (void)
{
	char *env = getenv("ADEPT_DEVICES"), *list, *entry, *conn, *save;
	if (nboards >= 0) return;
	boards = calloc(MAXBOARDS, sizeof(BOARD));
	nboards = 0;
	if (env == NULL) return;
	list = strdup(env);
	for (entry = strtok_r(list, ",", &save); entry && nboards < MAXBOARDS; entry = strtok_r(NULL, ",", &save)) {
		conn = strchr(entry, '/');
		if (conn) *conn++ = 0;
		snprintf(boards[nboards].dvc.szName, sizeof(boards[nboards].dvc.szName), "%s", entry);
		snprintf(boards[nboards].dvc.szConn, sizeof(boards[nboards].dvc.szConn), "%s", conn ? conn : "");
		nboards++;
	}
	free(list);
}

/* the open board behind hif, with port 'e' (DEPP) or 'j' (JTAG) enabled when asked */
static BOARD *use (HIF hif, char port)
{
	BOARD *b;
	attach();
	if (hif < 1 || hif > (HIF) nboards || !boards[hif-1].open) { fail(ercNotOpen); return NULL; }
	b = &boards[hif-1];
	if ((port == 'e' && !b->epp) || (port == 'j' && !b->jtg)) { fail(ercPortDisabled); return NULL; }
	return b;
}

BOOL DmgrOpen (HIF *phif, char *szSel)
{
	int i;
	attach();
	for (i = 0; i < nboards; i++)
		if (strcmp(szSel, boards[i].dvc.szName) == 0 || strcmp(szSel, boards[i].dvc.szConn) == 0) {
			boards[i].open = 1;
			boards[i].bypass = 0;
			*phif = i + 1;
			return 1;
		}
	return fail(ercNoDevice);
}

BOOL DmgrClose (HIF hif)
{
	BOARD *b = use(hif, 0);
	if (b == NULL) return 0;
	b->open = b->epp = b->jtg = 0;
	return 1;
}

BOOL DmgrEnumDevices (int *pcdvc)
{
	attach();
	*pcdvc = nboards;
	return 1;
}

BOOL DmgrGetDvc (int idvc, DVC *pdvc)
{
	attach();
	if (idvc < 0 || idvc >= nboards) return fail(ercNoDevice);
	*pdvc = boards[idvc].dvc;
	return 1;
}

/* every board reports JTAG (bit 0) and EPP (bit 1) */
BOOL DmgrGetInfo (DVC *pdvc, DINFO dinfo, void *pInfo)
{
	if (dinfo != dinfoDCAP) return fail(ercBadRequest);
	*(DWORD *) pInfo = 0x3;
	return 1;
}

ERC DmgrGetLastError (void)
{
	return lastErc;
}

BOOL DmgrSzFromErc (ERC erc, char *szErc, char *szErcMessage)
{
	if (erc < ercNone || erc > ercBadRequest) return fail(ercBadRequest);
	strcpy(szErc, ercNames[erc]);
	strcpy(szErcMessage, ercMessages[erc]);
	return 1;
}

static BOOL setPort (HIF hif, int jtag, int on)
{
	BOARD *b = use(hif, 0);
	if (b == NULL) return 0;
	if (jtag) b->jtg = on; else b->epp = on;
	return 1;
}

BOOL DeppEnable (HIF hif) { return setPort(hif, 0, 1); }
BOOL DeppDisable (HIF hif) { return setPort(hif, 0, 0); }
BOOL DjtgEnable (HIF hif) { return setPort(hif, 1, 1); }
BOOL DjtgDisable (HIF hif) { return setPort(hif, 1, 0); }

BOOL DeppPutRegSet (HIF hif, BYTE *pbAddrData, DWORD nAddrDataPairs, BOOL fOverlap)
{
	BOARD *b = use(hif, 'e');
	DWORD i;
	if (b == NULL) return 0;
	for (i = 0; i < nAddrDataPairs; i++)
		b->reg[pbAddrData[2*i]] = pbAddrData[2*i+1];
	return 1;
}

BOOL DeppGetRegSet (HIF hif, BYTE *pbAddr, BYTE *pbData, DWORD cbData, BOOL fOverlap)
{
	BOARD *b = use(hif, 'e');
	DWORD i;
	if (b == NULL) return 0;
	for (i = 0; i < cbData; i++)
		pbData[i] = b->reg[pbAddr[i]];
	return 1;
}

static void csrCopy (BOARD *b, DWORD adr, BYTE *pb, DWORD cb, int write)
{
	DWORD i;
	for (i = 0; i < cb; i++)
		if (write) b->csr[(adr + i) & 0xFFFF] = pb[i];
		else pb[i] = b->csr[(adr + i) & 0xFFFF];
}

/* the CSR address that registers A-2 (low) and A-1 (high) hold */
static DWORD streamAdr (BOARD *b, BYTE bAddr)
{
	return b->reg[(BYTE) (bAddr - 2)] | b->reg[(BYTE) (bAddr - 1)] << 8;
}

/* [n low, n high, address low, address high] then exactly n bytes writes them at that address;
 * the header alone sets the address of the next read at bAddr; anything else streams */
BOOL DeppPutRegRepeat (HIF hif, BYTE bAddr, BYTE *pbData, DWORD cbData, BOOL fOverlap)
{
	BOARD *b = use(hif, 'e');
	DWORD n;
	if (b == NULL) return 0;
	b->armed[bAddr] = 0;
	if (cbData >= 4) {
		n = pbData[0] | pbData[1] << 8;
		if (cbData == n + 4) {
			csrCopy(b, pbData[2] | pbData[3] << 8, pbData + 4, n, 1);
			return 1;
		}
		if (cbData == 4) {
			b->armed[bAddr] = 1;
			b->armedAdr[bAddr] = pbData[2] | pbData[3] << 8;
			return 1;
		}
	}
	csrCopy(b, streamAdr(b, bAddr), pbData, cbData, 1);
	return 1;
}

BOOL DeppGetRegRepeat (HIF hif, BYTE bAddr, BYTE *pbData, DWORD cbData, BOOL fOverlap)
{
	BOARD *b = use(hif, 'e');
	if (b == NULL) return 0;
	csrCopy(b, b->armed[bAddr] ? b->armedAdr[bAddr] : streamAdr(b, bAddr), pbData, cbData, 0);
	b->armed[bAddr] = 0;
	return 1;
}

/* port 0 only, with no optional properties */
BOOL DjtgGetPortProperties (HIF hif, INT32 prtReq, DWORD *pdprp)
{
	if (use(hif, 0) == NULL) return 0;
	if (prtReq != 0) return fail(ercBadRequest);
	*pdprp = 0;
	return 1;
}

/* cbit clocks through the bypass bit: TDO gets the bit it holds, which then takes TDI,
 * bit step*i of pbBits or, without pbBits, fTdi */
static BOOL shift (HIF hif, BYTE *pbBits, int step, BOOL fTdi, BYTE *pbTdo, DWORD cbit)
{
	BOARD *b = use(hif, 'j');
	DWORD i;
	if (b == NULL) return 0;
	for (i = 0; i < cbit; i++) {
		if (pbTdo) {
			if (b->bypass) pbTdo[i/8] |= 1 << i%8;
			else pbTdo[i/8] &= ~(1 << i%8);
		}
		b->bypass = pbBits ? BIT(pbBits, step*i) : fTdi;
	}
	return 1;
}

BOOL DjtgPutTmsTdiBits (HIF hif, BYTE *pbTmsTdi, BYTE *pbTdo, DWORD cbit, BOOL fOverlap)
{
	return shift(hif, pbTmsTdi, 2, 0, pbTdo, cbit);
}

BOOL DjtgPutTmsBits (HIF hif, BOOL fTdi, BYTE *pbTms, BYTE *pbTdo, DWORD cbit, BOOL fOverlap)
{
	return shift(hif, NULL, 0, fTdi, pbTdo, cbit);
}

BOOL DjtgPutTdiBits (HIF hif, BOOL fTms, BYTE *pbTdi, BYTE *pbTdo, DWORD cbit, BOOL fOverlap)
{
	return shift(hif, pbTdi, 1, 0, pbTdo, cbit);
}

BOOL DjtgClockTck (HIF hif, BOOL fTms, BOOL fTdi, DWORD cclk, BOOL fOverlap)
{
	return shift(hif, NULL, 0, fTdi, NULL, cclk);
}
