-- Changes under an item path since a UTC time, one page at a time.
-- Parameters: 1 path prefix (LIKE), 2 since (UTC), 3 page size, 4 page number from 1, 5 page size.
-- Item paths are built from the ParentID chain; deleted items are found in ArchivedItems.
WITH AllItems (ID, Name, ParentID) AS (
    SELECT ID, Name, ParentID FROM Items
    UNION ALL
    SELECT ItemId, Name, ParentID FROM ArchivedItems
), ItemPaths (ID, ItemPath) AS (
    SELECT ID, CAST(CONCAT('/', Name) AS NVARCHAR(4000)) FROM AllItems
    WHERE ParentID = '00000000-0000-0000-0000-000000000000'
    UNION ALL
    SELECT i.ID, CAST(CONCAT(p.ItemPath, '/', i.Name) AS NVARCHAR(4000)) FROM AllItems i
    INNER JOIN ItemPaths p ON i.ParentID = p.ID
)
SELECT q.ItemID AS ID, p.ItemPath, i.Name, q.Action, q.Date
FROM PublishQueue q
INNER JOIN AllItems i ON i.ID = q.ItemID
INNER JOIN ItemPaths p ON p.ID = q.ItemID
WHERE p.ItemPath LIKE ? AND q.Date > ?
ORDER BY q.Date, q.ItemID
OFFSET ? * (? - 1) ROWS FETCH NEXT ? ROWS ONLY
